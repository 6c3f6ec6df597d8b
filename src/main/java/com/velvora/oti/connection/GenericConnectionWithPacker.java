/*
 * Adds a MessagePacker to the generic connection. Properties whose names begin with "packer." are
 * also forwarded to the packer without that prefix. If no packer exists yet, they are buffered and
 * applied when setPacker(String) creates one by reflection. Only the String overload applies the
 * buffered properties; setPacker(MessagePacker) just stores the instance.
 */
package com.velvora.oti.connection;

import com.velvora.are.ARE;
import com.velvora.are.lang.ObjectX;
import com.velvora.oti.TXException;
import com.velvora.oti.packer.MessagePacker;

import java.util.Properties;

public abstract class GenericConnectionWithPacker extends GenericConnection {
	protected MessagePacker packer = null;
	/**
	 * Holds full property names, prefix included, until a packer is created from a class name.
	 */
	private Properties tempPackerProperties=new Properties();

	public void setProperty(String propName,String propValue){
		// Every property, prefixed or not, is also offered to the connection itself.
		super.setProperty(propName, propValue);
		if(propName.startsWith("packer.")){
			if(packer==null){
				tempPackerProperties.setProperty(propName,propValue);
			}else{
				// substring(7) strips "packer.", so "packer.x" is set as "x" on the packer.
				ObjectX.setPropertyX(packer, propName.substring(7), propValue,false);
			}
		}
	}

	public void setPacker(String packerClass)
	throws TXException{
		MessagePacker p;
		// 校验packerClass是否为null
		if(packerClass==null){
			throw new TXException("创建打包器出错，没有打包器类！");
		}
		try{
			// The class needs an accessible no-argument constructor; a class that is not a
			// MessagePacker throws ClassCastException, which is not caught here.
			p =(MessagePacker)Class.forName(packerClass).newInstance();
			setPacker(p);
			
			//如果在setPacker()方法之前调用setProperty()方法，
			//在打包器设置之后，将有前缀"packer."的属性设置到打包器中
			String[] pp=tempPackerProperties.keySet().toArray(new String[0]);
			for(int i=0;i<pp.length;i++){
				ObjectX.setPropertyX(packer, pp[i].substring(7), tempPackerProperties.getProperty(pp[i]),false);
			}
			// Clearing the buffer ensures a later packer created by class name does not receive
			// these properties again.
			tempPackerProperties.clear();
		}
		catch(InstantiationException e){
			ARE.getLog().debug(e);
			throw new TXException("创建打包器出错："+packerClass,e);
		}catch(IllegalAccessException e){
			ARE.getLog().debug(e);
			throw new TXException("创建打包器出错："+packerClass,e);
		}catch(ClassNotFoundException e){
			ARE.getLog().debug(e);
			throw new TXException("创建打包器出错："+packerClass,e);
		}
	}
	/**
	 * @uml.property  name="packer"
	 */
	public final MessagePacker getPacker() {
		return packer;
	}

	/**
	 * @param packer
	 * @uml.property  name="packer"
	 */
	public final void setPacker(MessagePacker packer) {
		// Assigning directly does not apply properties buffered by setProperty.
		this.packer = packer;
	}
}
