package com.velvora.oti.packer;

/**
 * 基于byte[]对象进行打包解包的处理的报文打包解包器接口，一般对于定长及分隔符变长的报文都是基于这种方式进行的。
 *
 */
public interface  PackedAsByteArray {
}
