/*
 * Starts the stub bank host, lists the transaction and connection names the manager knows, runs
 * transaction Q001 twice with different head conditions, then closes the host. Each query fills
 * the request from condition strings, points the "bankhost" connection at the host's port,
 * executes, and prints the result and any returned records.
 */
import bankhost.BankHost;

import com.velvora.are.lang.DataElement;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTIManager;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.TXResult;

import java.util.Arrays;

/**
 * OTI示例：启动OTI服务，由数据库填充账户查询交易的请求，经配置的连接发给银行主机（stubs/中的替身），
 * 打印交易结果及返回的记录；第二次请求的客户号为空，主机拒绝。
 */
public class OTIExample {
	public static void main(String[] args) throws Exception {
		BankHost host = new BankHost();
		try {
			OTIManager manager = OTIManager.getManager();
			System.out.println("Transactions: " + Arrays.asList(manager.getTransactionList()));
			System.out.println("Connections: " + Arrays.asList(manager.getConnectionList()));
			query(host.getPort(), "REQNO=1", "CUSTID='C000000001' ORDER BY ACCTNO");
			query(host.getPort(), "REQNO=2", "CUSTID='C000000001' ORDER BY ACCTNO");
		} finally {
			// In finally so the host is closed even when a query throws.
			host.close();
		}
	}

	private static void query(int port, String headCondition, String bodyCondition) throws TXException {
		OTITransaction tx = OTIManager.getTransaction("Q001");
		tx.initRequestHead(headCondition);
		tx.initRequestBody(bodyCondition);
		OTIConnection conn = OTIManager.getConnection("bankhost");
		// Set before open so the connection reaches the host started in main.
		conn.setProperty("port", String.valueOf(port));
		conn.open();
		TXResult result = null;
		try {
			result = conn.executeTransaction(tx);
		} finally {
			// Closed even if the transaction throws; in that case the exception propagates and
			// nothing below runs.
			conn.close();
		}
		System.out.println("Request " + headCondition + ": " + result);
		TXMessageBody body = tx.getResponseBody();
		// Records print only for a SUCCESSFUL status.
		for (int i = 0; result.getStatus() == TXResult.SUCCESSFUL && i < body.size(); i++) {
			StringBuffer sb = new StringBuffer("  ");
			DataElement[] attributes = body.getObject(i).getAttributes();
			for (int j = 0; j < attributes.length; j++)
				sb.append(attributes[j].getLabel()).append('=').append(attributes[j].getString().trim()).append(' ');
			System.out.println(sb);
		}
	}
}
