/*
 * Builds a request as XML text: a fixed declaration, then a header element with one child element
 * per header attribute, then a body element holding one row element per body record, then a tail
 * that is empty by default. Element names come from the headerNode, bodyNode and rowNode fields.
 * The before and after methods return empty text, so subclasses can insert content around the
 * sections. Reading a response is left to subclasses through the abstract unpack. The encoding
 * fields are only stored and returned by their accessors, and the declaration always names
 * gb18030.
 */
package com.velvora.oti.packer;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
import com.velvora.are.log.Log;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;

/**
 * <p>Title: XML报文打包器</p>
 *
 * <p>Description: XML解析器</p>
 */

public abstract class XMLDocumentPacker implements MessagePacker, PackedAsString {

    /**
     * 特殊字段值，报文体中包含此值的字段不生成相关报文信息
     */
    public static final String IGNORE_VALUE="$ignore";

    /**
     * Default element names, used as they are until the setters replace them.
     */
    private String headerNode = "undefineHeader";
    private String bodyNode = "undefineBody";
    private String rowNode = "undefineRow";
    /**
     * 发送报文编码
     */
    private String sendMsgEncoding = "";

    /**
     * 返回报文编码
     */
    private String returnMsgEncoding = "";



    protected Log log = ARE.getLog();

    /**
     * 转化发送报文
     */
    public Object pack(OTITransaction transaction) throws TXException {

        // Sections are joined with no separators or line breaks, in the order declaration, header,
        // body, tail.
        return new StringBuffer().append(getXMLHeader(transaction)).
                append(getRequestHeader(transaction)).
                append(getRequestBody(transaction)).
                append(getRequestTail(transaction)).toString();

    }



    /**
     * 把返回报文内容填充到报文对象中
     * @param transaction OTITransaction
     * @param message Object
     */
    public abstract void unpack(OTITransaction transaction,
                                Object message);

    /**
     * 取得交易报文头，并返回
     * @param transaction OTITransaction
     * @return String
     */

    protected String getRequestHeader(OTITransaction transaction) {
        StringBuffer sb = new StringBuffer();
        BizObject bo = transaction.getRequestHeader();
        sb.append(beforHeader(transaction));
        sb.append(getStartHeaderNode(transaction));
        // Unlike the body, header values are written even when they equal the ignore marker.
        DataElement[] elements = bo.getAttributes();
        //根据业务对象，生成报文头信息
        for (int i = 0; i < elements.length; i++) {
            sb.append(getNode(elements[i].getName(), elements[i].getString()));
        }
        sb.append(getEndHeaderNode(transaction));
        sb.append(afterHeader(transaction));
        return sb.toString();
    }

    protected String getRequestBody(OTITransaction transaction) {
        StringBuffer sb = new StringBuffer();
        TXMessageBody body=transaction.getRequestBody();
        sb.append(beforBody(transaction));
        sb.append(getStartBodyNode(transaction));
        // An empty body still yields the opening and closing body elements, with no rows.
        for(int i=0;i<body.size();i++){
            sb.append(getStartRowNode(transaction));
            BizObject bo=body.getObject(i);
            DataElement[] elements = bo.getAttributes();
            // The ignore check is case-insensitive, so "$IGNORE" is skipped too, and a skipped
            // field leaves no element at all.
            for (int j = 0; j < elements.length; j++) {
                //报文不需要的字段，值为$ignore时跳过
                if(!IGNORE_VALUE.equalsIgnoreCase(elements[j].getString())){
                    //生成报文体内容的XML
                    sb.append(getNode(elements[j].getName(),elements[j].getString()));
                }
            }
            sb.append(getEndRowNode(transaction));
        }
        sb.append(getEndBodyNode(transaction));
        sb.append(afterBody(transaction));
        return sb.toString();
    }

    /**
     * 取得交易报文尾，缺省为空
     * @param transaction OTITransaction
     * @return String
     */
    protected String getRequestTail(OTITransaction transaction) {
        // Subclasses can override this to supply a tail; returning "" leaves pack's output
        // unchanged.
        return "";
    }

    /**
     * 根据节点名称和节点值设置一个XML节点
     * @param nodeName String
     * @param nodeValue String
     * @return String
     */
    protected String getNode(String nodeName, String nodeValue) {
        StringBuffer sb = new StringBuffer();
        // Only the value is escaped and the element name is written as given, so getNode("amt",
        // "1<2") gives "<amt>1&lt;2</amt>".
        sb.append("<").append(nodeName).append(">").append(escapeXml(nodeValue)).
        append("</").append(nodeName).append(">");
        return sb.toString();
    }

    /** 转义节点值中的XML特殊字符，null值为空 */
    public static String escapeXml(String value) {
        // A null value becomes an empty element rather than the text "null".
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only &, < and > are replaced and quotes pass through unchanged, so "a<b&c" becomes
            // "a&lt;b&amp;c".
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 获取XML文档头 */
    protected String getXMLHeader(OTITransaction transaction) {
        // Fixed text, independent of sendMsgEncoding.
        return "<?xml version=\"1.0\" encoding=\"gb18030\" ?>";
    }

    protected String beforHeader(OTITransaction transaction)
    {
        return "";
    }

    protected String afterHeader(OTITransaction transaction)
    {
        return "";
    }

    protected String beforBody(OTITransaction transaction)
    {
        return "";
    }

    protected String afterBody(OTITransaction transaction)
    {
        return "";
    }


    /** 获取HEADER开始节点 */
    public String getStartHeaderNode(OTITransaction transaction) {
        // Start and end tags for each section are built from the current node name on every call,
        // so a setter takes effect on the next pack.
        return new StringBuffer().append("<").append(getHeaderNode()).append(">").
                toString();
    }

    /** 获取HEADER结束节点 */
    public String getEndHeaderNode(OTITransaction transaction) {
        return new StringBuffer().append("</").append(getHeaderNode()).append(">").
                toString();
    }

    /** 获取BODY开始节点 */
    public String getStartBodyNode(OTITransaction transaction) {
        return new StringBuffer().append("<").append(getBodyNode()).append(">").
                toString();
    }

    /** 获取BODY结束节点 */
    public String getEndBodyNode(OTITransaction transaction) {
        return new StringBuffer().append("</").append(getBodyNode()).append(">").
                toString();
    }

    /** 获取ROW开始节点 */
    public String getStartRowNode(OTITransaction transaction) {
        return new StringBuffer().append("<").append(getRowNode()).append(">").
                toString();
    }

    /** 获取ROW结束节点 */
    public String getEndRowNode(OTITransaction transaction) {
        return new StringBuffer().append("</").append(getRowNode()).append(">").
                toString();
    }


    /**
     * @param String headerNode
     */
    public void setHeaderNode(String headerNode) {
        // The name goes into the tags verbatim, without escaping.
        this.headerNode = headerNode;
    }

    /**
     * @param String bodyNode
     */
    public void setBodyNode(String bodyNode) {
        this.bodyNode = bodyNode;
    }

    /**
     * @param String rowNode
     */
    public void setRowNode(String rowNode) {
        this.rowNode = rowNode;
    }


    /**
     * @return String headerNode
     */
    public String getHeaderNode() {
        return headerNode;
    }

    /**
     * @return String bodyNode
     */
    public String getBodyNode() {
        return bodyNode;
    }

    /**
     * @return String rowNode
     */
    public String getRowNode() {
        return rowNode;
    }

/**
 * @return String sendMsgEncoding
 */
public String getSendMsgEncoding() {
    // Stored for callers; pack does not read it.
    return sendMsgEncoding;
}
/**
 * @param String sendMsgEncoding
 */
public void setSendMsgEncoding(String sendMsgEncoding) {
    this.sendMsgEncoding = sendMsgEncoding;
}
/**
 * @return String returnMsgEncoding
 */
public String getReturnMsgEncoding() {
    return returnMsgEncoding;
}
/**
 * @param String returnMsgEncoding
 */
public void setReturnMsgEncoding(String returnMsgEncoding) {
    this.returnMsgEncoding = returnMsgEncoding;
}
}
