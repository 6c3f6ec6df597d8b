/*
 * Turns a transaction's request header, body records and tail into one string, and splits a
 * response string back into those parts. Packing formats each attribute as text, pads missing
 * values with spaces, and places the configured field, record, section and message end flags
 * between the parts. Unpacking parses once per message into three buffer fields guarded by
 * resMessageParsed; unpack clears them, the three getResponse methods read them, and the pieces
 * are then written into the response objects field by field. Because the buffers are instance
 * fields, one instance holds the state of only one response at a time.
 */
package com.velvora.oti.packer;

import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.lang.DataElement;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.util.DataElementFormatter;

import java.util.ArrayList;

public class StringPacker  extends FlatMessagePacker implements PackedAsString{
    /**
     * 把BizObject转化为定长字符串
     * @param bo BizObject
     * @return String 定长字符串
     */
    protected String bizObjectToString(BizObject bo) throws TXException {

        if (bo == null) return null;
        StringBuffer sb = new StringBuffer();
        DataElement[] attr = bo.getAttributes();
        // One formatter serves every field, so each numeric or date case below overwrites the
        // template before that field is formatted.
        DataElementFormatter def = new DataElementFormatter();
        def.setDateFormat(getDateFormat());
        String fieldSplit = getFieldSplit();
        for (int i = 0; i < attr.length; i++) {
            //取MetaData中可能设置的格式化模板
            String tempFormat = null;
            if ( ( (Field) attr[i]).getMetaData() != null) {
                tempFormat = ( (Field) attr[i]).getMetaData().getFormat();
            }
            // The type code picks which template the field's own format replaces; for code 16 with
            // no template the packer's date format is restored, and other codes change nothing.
            switch (attr[i].getType()) {
            case 1:
                def.setIntFormat(tempFormat);
                break;
            case 2:
                def.setLongFormat(tempFormat);
                break;
            case 4:
                def.setDoubleFormat(tempFormat);
                break;
            case 16:
                def.setDateFormat(tempFormat == null ? getDateFormat() : tempFormat);
                break;
            }
            String ab = def.format(attr[i], isFixLength());
            //如果无数据，则按字段长度为其补全空格
            if(ab==null ){
                // Missing values are filled with spaces up to the declared length, so later fields
                // keep their positions; for example, a length-6 field adds six spaces.
                int fieldStart = sb.length();
                while(sb.length() - fieldStart < attr[i].getLength())
                    sb.append(" ");
            }
            if (ab != null) {
                sb.append(ab);
            }
            //存在域分隔符
            if (fieldSplit != null && i < attr.length - 1) {
                sb.append(fieldSplit);
            }
        }
        return sb.toString();
    }

    /**
     * 生成发送报文头
     * @throws TXException
     * @return String
     */
    protected String getRequestHeader(OTITransaction transaction) throws
            TXException {
        BizObject bo = transaction.getRequestHeader();
        return bizObjectToString(bo);
    }

    /**
     * 生成发送报文体
     * @throws TXException
     * @return String
     */
    protected String[] getRequestBody(OTITransaction transaction) throws
            TXException {
        TXMessageBody bodyObject = transaction.getRequestBody();
        // A null result makes pack omit the body end flag as well.
        if (bodyObject == null || bodyObject.size() < 1) {
            return null;
        } else {
            String[] bodyString = new String[bodyObject.size()];
            for (int i = 0; i < bodyObject.size(); i++) {
                BizObject bo = bodyObject.getObject(i);
                bodyString[i] = bizObjectToString(bo);
            }
            return bodyString;
        }

    }

    /**
     * 生成发送报文尾
     * @throws TXException
     * @return String
     */
    protected String getRequestTail(OTITransaction transaction) throws
            TXException {
        BizObject bo = transaction.getRequestTail();
        return bizObjectToString(bo);
    }

    /**
     * 生成发送报文，处理的方式为：生成报文头、报文体、报文尾，并用特定的结束字符串分割
     * @param transaction OTITransaction
     * @throws TXException
     * @return Object
     */
    public Object pack(OTITransaction transaction) throws TXException {
        StringBuffer sb = new StringBuffer();
        /**
         * 得到报文头，如果有报文头结束标志，加入结束标志
         */
        String reqHeader = getRequestHeader(transaction);
        String[] reqBody=getRequestBody(transaction);
        String reqTail = getRequestTail(transaction);
        //生成的字符串不为空
        if (reqHeader != null) {
            sb.append(reqHeader);
            if (getHeaderEndFlag() != null) {
                sb.append(getHeaderEndFlag());
            }
        }
        if (reqBody!= null) {
            String re=getRecordEndFlag();
            for(int i=0;i<reqBody.length;i++){
                // A null record is skipped together with its record separator.
                if(reqBody[i]!=null){
                sb.append(reqBody[i]);
                //如果存在记录结束符，则最后一条不需要加入记录结束符
                if(re != null && i<reqBody.length-1){
                    sb.append(re);
                }
                }
            }
            // Written once after all records, and only when a body exists.
            if (getBodyEndFlag() != null) {
                sb.append(getBodyEndFlag());
            }
        }
        if (reqTail != null) {
            sb.append(reqTail);
            if (getTailEndFlag() != null) {
                sb.append(getTailEndFlag());
            }
        }
        if (getMessageEndFlag() != null) {
            sb.append(getMessageEndFlag());
        }
        // 对生成的报文做后续加工
        resetRequestMessage(sb);
        return sb.toString();
    }

    /**
     * 加工StringBuffer
     *
     * @param sb StringBuffer
     */
    protected void resetRequestMessage(StringBuffer sb) {

    }

    /******解析返回信息**************************************************/

    private String resHeaderBuffer = null;
    /**
     * Body records split out by parseResponseMessage; stays null if no record was found.
     */
    private String[] resBodyBuffer = null;
    private String resTailBuffer = null;

    //在getResponseHeader、getResponseBody、getResponseTail是否已经解析过
    private boolean resMessageParsed = false;

    /**
     * StringBuffer解析（报文头、报文体、报文尾），结果在各个buffer中；
     * 并清空body object中原有的记录
     * @param resMessage String
     * @param transaction OTITransaction
     * @throws TXException
     */
    private void parseResponseMessage(String resMessage, OTITransaction transaction) throws
            TXException {
        // Parsing happens once per unpack call, so each of the three getResponse methods can call
        // this and share the result.
        if (resMessageParsed) {
            //已解析过，不再重复解析
            return;
        }
        if (resMessage == null || "".equals(resMessage)) {
            logger.error("反馈报文为NULL或长度为0");
            return;
        }
        /**
         * 取得各字段长度
         */
        int headLengthTemp = 0;
        int bodyLengthTemp = 0;
        int tailLengthTemp = 0;
        int lengthTemp = 0;

        //如无报文头、尾，就跳过不解析
        if (transaction.getResponseHeader() != null) {
            headLengthTemp = getBizObjectLength(transaction.
                                                getResponseHeader().
                                                getBizObjectClass());
        }
        if (transaction.getResponseBody() != null) {
            // Old body records are removed here, before the length check below, so they are gone
            // even if the message is then rejected.
            bodyLengthTemp = getBizObjectLength(transaction.getResponseBody().
                    getBizObjectClass());
            //清除原有的报文对象记录
            transaction.getResponseBody().removeAllObjects();
        }
        if (transaction.getResponseTail() != null) {
            tailLengthTemp = getBizObjectLength(transaction.getResponseTail().
                                                getBizObjectClass());
        }

        // Minimum acceptable length is header plus one body record plus tail, e.g. 20 + 30 + 10 =
        // 60 characters.
        lengthTemp = headLengthTemp + bodyLengthTemp + tailLengthTemp;

        if (resMessage.length() < lengthTemp) {
            //如果反馈报文字符长度小于BizObject长度，记为非法包，不解析
            logger.error("反馈报文字符长度：" + resMessage.length()+" 小于"+
                                    transaction.getCode()+"报文定义的长度"+lengthTemp+" 程序不与解析");
            // Returning before resMessageParsed is set leaves every buffer null, and each later
            // getResponse call repeats this check.
            return;
        }
        int startIndex = 0; //反馈信息起始位置
        /**
         * 解析报文头
         */
        if (transaction.getResponseHeader() != null) {
            String hef = getHeaderEndFlag();
            //有报文头结束标志，使用头结束标志为报文头最后
            if (hef != null) {
                // If the end flag is not found, the header buffer stays null and the body starts
                // at position 0.
                int headerEndIndex = resMessage.indexOf(hef, startIndex);
                //标识有报文头
                if (headerEndIndex >= 0) {
                    //截取字符串到头结束标志前
                    resHeaderBuffer = resMessage.substring(startIndex,headerEndIndex);
                    startIndex = headerEndIndex + hef.length();
                }

            } else if (isFixLength()) {
                //无报文头结束标志，并且需要根据长度截取报文头
                int headerLength = getBizObjectLength(transaction.getResponseHeader().getBizObjectClass());
                // For example, a 20-character header occupies positions 0 to 19, and the body then
                // starts at 20.
                resHeaderBuffer = resMessage.substring(startIndex, startIndex + headerLength);
                //重新定义下一次可读取位置
                startIndex += headerLength;
            }
        }
        /**
         * 解析报文体
         * 优先以结束标志为准
         * 如果无结束标志且无报文尾，则剩余都为报文体
         * 如果无结束标志但为定长，则根据报文尾长度，动态计算报文体长度
         * 否则剩余都为报文体
         */
        TXMessageBody resBodyObject = transaction.getResponseBody();

        if (resBodyObject != null) { //支持报文体
            //判断有无报文体结束标志，并找到结束标志
            String bef = getBodyEndFlag();

            String bodyString = null;
            // The body end is chosen in this order: the body end flag; the end of the message when
            // there is no tail; a position computed from the tail length; otherwise the end of the
            // message, with a warning.
            if (bef != null) {
                int bodyEndIndex = resMessage.indexOf(bef, startIndex);
                // If the flag is not found, bodyString stays null and no records are produced.
                if (bodyEndIndex >= 0) {
                    bodyString = resMessage.substring(startIndex,
                            bodyEndIndex);
                    startIndex = bodyEndIndex + bef.length();
                }

            } else if (transaction.getResponseTail() == null) {
                //没有报文尾，后面全是
                bodyString = resMessage.substring(startIndex);
            }
            //定长时根据报文尾长度动态计算报文体长度
            else if (isFixLength()) {
                int tailLength = getBizObjectLength(transaction.
                        getResponseTail().getBizObjectClass());
                // The tail, its end flag and the message end flag are measured back from the end:
                // with length 100, a tail of 10, a 1-character tail flag and no message flag, the
                // body ends at 89.
                tailLength += ( (getTailEndFlag() == null) ? 0 :
                               getTailEndFlag().length()) +
                        ( (getMessageEndFlag() == null) ? 0 :
                         getMessageEndFlag().length());
                int bodyEndIndex = resMessage.length() - tailLength;
                bodyString = resMessage.substring(startIndex,bodyEndIndex);
                startIndex = bodyEndIndex;
            } else {
                bodyString = resMessage.substring(startIndex);
                logger.warn("无法确定反馈数据中报文体结束位置，从" + startIndex+"到结束全部当作报文体！");
            }
            if (bodyString != null) {
                //按记录结束标志或定长记录长度，记录下所有记录起始与终止位置
                String ref = getRecordEndFlag();
                ArrayList recPositions = new ArrayList();
                // Record ranges are collected first as start and end pairs, then cut out below.
                if (ref != null) {
                    int x = 0;
                    int p = 0;
                    while (x < bodyString.length()) {
                        p = bodyString.indexOf(ref, x);
                        if (p >= 0) {
                            recPositions.add(new int[] {x, p});
                            // A trailing flag produces no empty record: "AB#CD#" with "#" yields
                            // "AB" and "CD", and "AB#CD" yields the same through the branch below.
                            x = p + ref.length();
                        } else {
                            //最后一段可能没有结束标志，那么结束位置为BODY结束位置
                            if (x < bodyString.length()) {
                                recPositions.add(new int[] {x, bodyString.length()});
                            }
                            break;
                        }
                    }
                } else if (isFixLength()) {
                    int rl = getBizObjectLength(resBodyObject.
                                                getBizObjectClass());
                    // For example, a record length of 4 over 10 characters gives ranges 0-4, 4-8
                    // and 8-10, with the short remainder becoming the last record.
                    for (int i = 0; i < bodyString.length(); i += rl) {
                        if (i + rl < bodyString.length()) {
                            recPositions.add(new int[] {i, i + rl});
                        } else {
                            //剩余不足一条记录长度时，后面的都算一条记录
                            recPositions.add(new int[] {i, bodyString.length()});
                        }
                    }
                } else {
                    //无法按记录拆分时，将整个BODY作为一条记录
                    resBodyBuffer = new String[]{bodyString};
                }
                // An empty body string leaves recPositions empty and resBodyBuffer null; the
                // single-record case above has already filled resBodyBuffer.
                if (recPositions.size() > 0) {
                    resBodyBuffer = new String[recPositions.size()];
                    for (int i = 0; i < recPositions.size(); i++) {
                        int[] rec = (int[]) recPositions.get(i);
                        String b = bodyString.substring(rec[0], rec[1]);
                        resBodyBuffer[i] = b;

                    }
                }

            }
        }

        /**
         * 解析报文尾
         */
        if (transaction.getResponseTail() != null) {
            String tf = getTailEndFlag();
            if (tf != null) {
                // If the flag is not found, the tail buffer stays null.
                int tailEndIndex = resMessage.indexOf(tf, startIndex);
                if (tailEndIndex >= 0) {
                    resTailBuffer = resMessage
                            .substring(startIndex, tailEndIndex);
                    startIndex = tailEndIndex + tf.length();
                }
            } else if (isFixLength()) {
                int tailLength = getBizObjectLength(transaction.
                        getResponseTail()
                        .getBizObjectClass());
                // The tail is taken with its defined length, starting where the body ended.
                resTailBuffer = resMessage
                        .substring(startIndex, startIndex + tailLength);
                startIndex = tailLength;
            }
        }

        // Set only after a complete pass; the early returns above leave it false.
        resMessageParsed = true;
    }

    /**
     * 取得BizObject的长度(内容，而不是内存占位长度)
     * @param bc BizObjectClass
     * @return int
     */
    protected int getBizObjectLength(BizObjectClass bc) {
        int l = super.getBizObjectLength(bc);
        //如果有分隔符，则需增加分隔符长度
        if (getFieldSplit() != null) {
            // Separators lie between fields, so five attributes with "|" add four characters.
            l += getFieldSplit().length() * (bc.getAttributeNumber() - 1);
        }
        return l;

    }

    protected String getResponseHeader(String resMessage, OTITransaction transaction) throws
            TXException {
        parseResponseMessage(resMessage, transaction);
        // Returns null when no header was found or the message was rejected.
        return resHeaderBuffer;
    }




    protected String[] getResponseBody(String resMessage, OTITransaction transaction) throws
            TXException {
        parseResponseMessage(resMessage, transaction);
        return resBodyBuffer;
    }


    protected String getResponseTail(String resMessage, OTITransaction transaction) throws
            TXException {
        parseResponseMessage(resMessage, transaction);
        return resTailBuffer;
    }

    /**
     * 解析响应信息，并将响应信息插入到相应的业务对象中
     * @param transaction OTITransaction
     * @param message Object
     * @throws TXException
     */
    public void unpack(OTITransaction transaction, Object message) throws
            TXException {
        // The message must be a String; any other type fails the cast.
        String resMessage = (String)message;
        // Clearing the flag and buffers lets this instance unpack a new message instead of
        // returning the previous message's pieces.
        resMessageParsed = false;
        resHeaderBuffer = null;
        resBodyBuffer = null;
        resTailBuffer = null;

          //分别读取 头、体、尾
          String resHeader = getResponseHeader(resMessage, transaction);
          String[] resBody = getResponseBody(resMessage, transaction);
          String resTail = getResponseTail(resMessage, transaction);
          //插入业务对象
          if (transaction.getResponseHeader() != null && resHeader != null) {
              stringToBizObject(transaction.getResponseHeader(), resHeader);
          }
          TXMessageBody resBodyObject = transaction.getResponseBody();
          if (resBodyObject != null && resBody != null) {
              for (int i = 0; i < resBody.length; i++) {
                  if (resBody[i] != null) {
                      // Each record becomes a new object from the body, whose earlier records were
                      // removed during parsing; a null from createObject is skipped.
                      BizObject bo = resBodyObject.createObject();
                      if (bo != null) {
                          stringToBizObject(bo, resBody[i]);
                      }
                  }
              }
          }
          if (transaction.getResponseTail() != null && resTail != null) {
              stringToBizObject(transaction.getResponseTail(), resTail);
          }


    }

    /**
     * 把string转化为bizobject
     * @param bo BizObject
     * @param text String
     */
    protected void stringToBizObject(BizObject bo, String text) {
        String fs = getFieldSplit();
        //无分隔符，使用固定长度截取方法截取字符串的不同长度
        if (fs == null || fs.equals("")) {
            DataElement[] attrs = bo.getAttributes();
            // Fields are cut one after another by declared length; the last one is clipped at the
            // end of the text and fields past the end are left untouched, so lengths 3 and 5 over
            // "abcdefg" give "abc" and "defg".
            for (int i = 0,offset=0; i < attrs.length&&offset<text.length(); offset+=attrs[i].getLength(),i++) {
                attrs[i].setValue(text.substring(offset, Math.min(offset+attrs[i].getLength(), text.length())));
            }
        } else { //使用fieldSplit的值分隔字符串，依次赋给bo相应的dataElement[]值。
            {
                int startIndex = 0;
                DataElement[] elements = bo.getAttributes();
                for (int i = 0; i < elements.length; i++) {
                    // Each field takes the text up to the next separator; once none remain, it
                    // takes the rest and later fields get empty strings, so "a|b" over three
                    // fields gives "a", "b" and "".
                    int k = text.indexOf(fs, startIndex);
                    if (k != -1) {
                        elements[i].setValue(text.substring(startIndex,
                                k));
                        // Moves past the field and its separator.
                        startIndex = startIndex +
                                     text.substring(startIndex, k)
                                     .length() + fs.length();
                    } else if (k == -1) {
                        elements[i].setValue(text.substring(startIndex,
                                text.length()));
                        startIndex = text.length();
                    }
                }
            }
        }

    }

}
