/*
 * Checks that WSClient takes the endpoint and operation from the WS01 request header, passes the
 * request records to callService, and unpacks what it returns as the response. EchoClient returns
 * its arguments, so the response records equal the request records. Clearing the endpoint must
 * make executeTransaction throw TXException.
 */
package com.velvora.oti.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvora.oti.OTIManager;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.TXResult;

import org.junit.jupiter.api.Test;

class WSClientTest {
	/** 调用者的服务调用：记下地址和操作名，原样返回参数 */
	static class EchoClient extends WSClient {
		String endpoint;
		String operation;

		/**
		 * Returning args unchanged makes the response body a copy of the request body.
		 */
		public Object[] callService(OTITransaction trans, String endpoint, String operationName, Object[] args) {
			this.endpoint = endpoint;
			this.operation = operationName;
			return args;
		}
	}

	@Test
	void callsTheServiceNamedInTheRequestHeader() throws Exception {
		OTITransaction tx = OTIManager.getTransaction("WS01");
		tx.initRequestBody("CUSTID='C1' ORDER BY ACCTNO");
		tx.getRequestHeader().getAttribute("ENDPOINT").setValue("http://localhost:8080/account?wsdl");
		tx.getRequestHeader().getAttribute("OPERATION").setValue("echo");
		EchoClient client = new EchoClient();
		assertEquals(TXResult.SUCCESSFUL, client.executeTransaction(tx).getStatus());
		assertEquals("http://localhost:8080/account?wsdl", client.endpoint);
		assertEquals("echo", client.operation);
		TXMessageBody body = tx.getResponseBody();
		assertEquals(2, body.size());// 3条应答记录，responseMaxSize为2
		assertEquals("A00002", body.getObject(1).getAttribute("ACCTNO").getString());
		assertEquals(200.0, body.getObject(1).getAttribute("AMOUNT").getDouble());
		// With no endpoint the call fails with TXException instead of reaching callService.
		tx.getRequestHeader().getAttribute("ENDPOINT").setNull();
		assertThrows(TXException.class, () -> client.executeTransaction(tx));
	}
}
