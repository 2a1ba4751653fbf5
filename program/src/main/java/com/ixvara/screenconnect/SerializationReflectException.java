package com.ixvara.screenconnect;

/**
 * 序列化反射异常
 */
public class SerializationReflectException extends RuntimeException
{
	/**
	 * 构造函数
	 * @param cause 异常
	 */
	public SerializationReflectException(Throwable cause)
	{
		// Wraps the cause of a failure during reflective serialization.
		super(cause);
	}
	
	/**
	 * 构造函数
	 * @param message 异常消息
	 */
	public SerializationReflectException(String message)
	{
		super(message);
	}
}
