/*
 * Converts message objects to and from a binary stream by reflection. Each message is written as a
 * one-byte ID followed by its fields in a fixed order, and each field uses a serializer chosen by
 * its declared class. The lookup tables are built on the first serialize or deserialize call, from
 * the concrete public TypeSerializer classes nested in TypeSerializers and the annotated classes
 * nested in Messages. A field class with no registered serializer gets an array or field-by-field
 * serializer, built recursively and cached in the same map.
 */
package com.ixvara.screenconnect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public final class MessageProcessor
{
	/**
	 * Maps a message ID to its info. It stays null until initialize completes and is assigned
	 * together with typeMap.
	 */
	private HashMap<Byte, MessageSerializationInfo> idMap;
	/**
	 * Maps the exact runtime class of a message to its info. It holds the same info objects as
	 * idMap.
	 */
	private HashMap<Class<?>, MessageSerializationInfo> typeMap;
	
	
	private void initialize()
	{
		// Keyed by the type argument T of TypeSerializer<T>. If two classes declare the same T,
		// the later one replaces the earlier.
		HashMap<Type, TypeSerializerWrapper> serializers = new HashMap<Type, TypeSerializerWrapper>();

		for (Class<?> serializerClass : TypeSerializers.class.getClasses())
		{
			if (!Modifier.isAbstract(serializerClass.getModifiers()) && Modifier.isPublic(serializerClass.getModifiers()))
			{
				for (Type interfaceType : serializerClass.getGenericInterfaces())
				{
					if (interfaceType instanceof ParameterizedType)
					{
						ParameterizedType parameterizedInterfaceType = (ParameterizedType)interfaceType;
						
						if (TypeSerializer.class.equals(parameterizedInterfaceType.getRawType()))
						{
							try
							{
								TypeSerializerWrapper serializer = new TypeSerializerWrapper();
								// Needs an accessible no-argument constructor. Failure is rethrown
								// as SerializationReflectException.
								serializer.instance = serializerClass.newInstance();
						
								initializeTypeSerializerWrapper(serializer);
					
								serializers.put(parameterizedInterfaceType.getActualTypeArguments()[0], serializer);
							}
							catch (InstantiationException e)
							{
								throw new SerializationReflectException(e);
							}
							catch (IllegalAccessException e)
							{
								throw new SerializationReflectException(e);
							}
						}
					}
				}
			}
		}
		
		HashMap<Byte, MessageSerializationInfo> newIdMap = new HashMap<Byte, MessageSerializationInfo>();
		HashMap<Class<?>, MessageSerializationInfo> newTypeMap = new HashMap<Class<?>, MessageSerializationInfo>();
		
		for (Class<?> messageType : Messages.class.getClasses())
		{
			Message messageAttribute = messageType.getAnnotation(Message.class);
			
			if ((messageAttribute != null))
			{
				if (!Modifier.isAbstract(messageType.getModifiers()))
				{
					MessageSerializationInfo info = new MessageSerializationInfo();
					
					info.messageID = messageAttribute.messageID();
					info.type = messageType;
					// Resolving the field serializers here can add generated array or complex
					// serializers to the shared map, so later message types reuse them.
					info.propertySerializers = getPropertySerializers(info.type, serializers);
					
					// If two messages share an ID, the later one replaces the earlier in idMap,
					// but both stay in typeMap.
					newIdMap.put(info.messageID, info);
					
					newTypeMap.put(info.type, info);
				}
			}
		}
		
		// The fields are assigned only after both maps are fully built. If building throws, they
		// stay null and the next call tries again.
		this.idMap = newIdMap;
		this.typeMap = newTypeMap;
	}

	public void serialize(DataOutput output, Object message) throws IOException
	{
		Extensions.assertArgumentNonNull(output);
		Extensions.assertArgumentNonNull(message);
		
		// serialize tests typeMap and deserialize tests idMap. Either test works because
		// initialize assigns both maps.
		if (this.typeMap == null)
		{
			this.initialize();
		}

		Class<?> type = message.getClass();
		// The lookup uses the exact runtime class, so a subclass of a registered message does not
		// match its parent's entry.
		MessageSerializationInfo info = Extensions.<Class<?>, MessageSerializationInfo>demand(this.typeMap, type);

		output.writeByte(info.messageID);

		serializeProperties(output, info.propertySerializers, message);
	}
	
	public Object deserialize(DataInput input, Class<?> expectedType) throws IOException
	{
		Extensions.assertArgumentNonNull(input);
		
		// The ID byte is consumed before initialization, so the stream has moved forward even if
		// setup then fails.
		byte typeID = input.readByte();
		
		if (this.idMap == null)
		{
			this.initialize();
		}
		
		MessageSerializationInfo info = Extensions.<Byte, MessageSerializationInfo>demand(this.idMap, typeID);
		
		// A null expectedType skips this check. The check runs before any instance is created.
		if ((expectedType != null) && !expectedType.isAssignableFrom(info.type))
		{
			throw new IllegalStateException("Message must be type " + expectedType + " but was " + info.type);
		}
		
		try
		{
			Object message = info.type.newInstance();
			
			deserializeProperties(input, info.propertySerializers, message);

			return message;
		}
		catch (InstantiationException e)
		{
			throw new SerializationReflectException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new SerializationReflectException(e);
		}
	}
	
	private static void serializeProperties(DataOutput output, ArrayList<PropertySerializer> propertySerializers, Object message) throws IOException
	{ 
		try
		{
			for (PropertySerializer serializer : propertySerializers)
			{
				// A null nested object still writes every field, as null. A reader therefore
				// always consumes a full field set and gets back a non-null object with those
				// values.
				Object value = (message == null) ? null : serializer.property.get(message);
				
				invoke(serializer.serializer.instance, serializer.serializer.serializeMethod, output, value);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new SerializationReflectException(e);
		}
	}
	
	private static void deserializeProperties(DataInput input, ArrayList<PropertySerializer> propertySerializers, Object message) throws IOException
	{
    	try 
    	{
    		for (PropertySerializer serializer : propertySerializers)
			{
				// Fields are read in the same order serializeProperties wrote them. Both take that
				// order from the same propertySerializers list.
				Object value = invoke(serializer.serializer.instance, serializer.serializer.deserializeMethod, input);
				
				serializer.property.set(message, value);
			}
		}
    	catch (IllegalAccessException e)
        {
			throw new SerializationReflectException(e);
		}
    }
	
	private static ArrayList<PropertySerializer> getPropertySerializers(Class<?> type, HashMap<Type, TypeSerializerWrapper> serializers)
	{
		ArrayList<PropertySerializer> propertySerializers = new ArrayList<PropertySerializer>();
		
		for (Field property : Extensions.getOrderedFields(type))
		{
        	TypeSerializerWrapper serializer = getTypeSerializerWrapper(property.getType(), serializers);
        	
        	propertySerializers.add(new PropertySerializer(property, serializer));
		}
		
		return propertySerializers;
	}
	
	private static TypeSerializerWrapper getTypeSerializerWrapper(Class<?> type, HashMap<Type, TypeSerializerWrapper> serializers)
	{
		// This lookup uses a Class, so it finds a registered serializer only when that
		// serializer's type argument was a plain class.
		TypeSerializerWrapper serializer = serializers.get(type);

		if (serializer == null)
		{
			serializer = new TypeSerializerWrapper();
			
			// The empty wrapper is stored before recursing, so a self-referencing type reuses it
			// instead of recursing forever. For example, with class Node { Node next; }, the next
			// field finds this wrapper and gets it filled in once this call finishes.
			serializers.put(type, serializer);

			if (type.isArray())
			{
				final Class<?> innerType = type.getComponentType();
				
				final TypeSerializerWrapper innerSerializer = getTypeSerializerWrapper(innerType, serializers);
				
 				// The component class is resolved through the same map, so an array of arrays
 				// recurses one level per dimension.
 				serializer.instance = new ArraySerializer(innerType, innerSerializer);
			}
			else
			{
				ArrayList<PropertySerializer> propertySerializers = getPropertySerializers(type, serializers);
				
				serializer.instance = new ComplexSerializer(type, propertySerializers);
			}

			// The methods are found by the names serialize and deserialize on the runtime class of
			// the instance.
			initializeTypeSerializerWrapper(serializer);
		}
		
		return serializer;
	}
	
	private static void initializeTypeSerializerWrapper(TypeSerializerWrapper serializer)
	{
		try
		{
			Class<?> serializerClass = serializer.instance.getClass();

			serializer.serializeMethod = Extensions.demandPublicMethod(serializerClass, "serialize");
			serializer.deserializeMethod = Extensions.demandPublicMethod(serializerClass, "deserialize");
		}
		catch (NoSuchMethodException e)
		{
			throw new SerializationReflectException(e);
		}
	}
	
	private static Object invoke(Object instance, Method method, Object... parameters) throws IOException
	{
		try
		{
			return Extensions.invoke(instance, method, parameters);
		}
		catch (Throwable throwable)
		{
			// An IOException reaches the caller unchanged, while any other failure, such as a cast
			// error inside a serializer, is wrapped.
			if (throwable instanceof IOException)
			{
				throw (IOException)throwable;
			}
			
			throw new SerializationReflectException(throwable);
		}
	}

	private static class ArraySerializer implements TypeSerializer<Object>
	{
		public Class<?> elementType;
		TypeSerializerWrapper innerSerializer;
		
		public ArraySerializer(Class<?> elementType, TypeSerializerWrapper innerSerializer)
		{
			this.elementType = Extensions.assertArgumentNonNull(elementType);
			this.innerSerializer = Extensions.assertArgumentNonNull(innerSerializer);
		}
		
		/**
		 * Writes the length as a 7-bit encoded int followed by each element. A null array is
		 * written as length 0 and reads back as an empty array, not null.
		 */
		public void serialize(DataOutput output, Object instance)  throws IOException
		{
			Object[] array = (Object[])instance;

			int length = (array == null) ? 0 : array.length;

			Extensions.write7BitEncodedInt(output, length);

			for (int index = 0; index < length; index++)
			{
				invoke(this.innerSerializer.instance, this.innerSerializer.serializeMethod, output, array[index]);
			}
		}

		public Object deserialize(DataInput input) throws IOException
		{
			int length = Extensions.read7BitEncodedInt(input);

			// A length read from corrupt input is rejected before anything is allocated.
			if (length < 0)
			{
				throw new IOException("Invalid array length: " + length);
			}

			// Elements are buffered first and copied into an array created with the real element
			// class, so the result has the field's array type and not Object[].
			ArrayList<Object> elements = new ArrayList<Object>();

			for (int index = 0; index < length; index++)
			{
				elements.add(invoke(this.innerSerializer.instance, this.innerSerializer.deserializeMethod, input));
			}

			Object instance = Array.newInstance(this.elementType, length);

			for (int index = 0; index < length; index++)
			{
				Array.set(instance, index, elements.get(index));
			}

			return instance;
		}
	}

	private static class ComplexSerializer implements TypeSerializer<Object>
	{
		private Class<?> type;
		private ArrayList<PropertySerializer> propertySerializers;

		public ComplexSerializer(Class<?> type, ArrayList<PropertySerializer> propertySerializers)
		{
			this.type = Extensions.assertArgumentNonNull(type);
			this.propertySerializers = Extensions.assertArgumentNonNull(propertySerializers);
		}
		
		public void serialize(DataOutput output, Object instance) throws IOException
		{
			// A null instance is passed through, and serializeProperties then writes null for
			// every field.
			serializeProperties(output, this.propertySerializers, instance);
		}

		public Object deserialize(DataInput input) throws IOException
		{
			try
			{
				// The type needs an accessible no-argument constructor. Every call builds a new
				// object, so shared references in the source graph come back as separate copies.
				Object instance = this.type.newInstance();

				deserializeProperties(input, this.propertySerializers, instance);

				return instance;
			}
			catch (InstantiationException e)
			{
				throw new SerializationReflectException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new SerializationReflectException(e);
			}
		}
	}

	private static class MessageSerializationInfo
	{
		/**
		 * The ID written as the first byte of every message of this type.
		 */
		public byte messageID;
		public Class<?> type;
		/**
		 * One entry per field, in the order used on the wire.
		 */
		public ArrayList<PropertySerializer> propertySerializers;
	}

	private static class TypeSerializerWrapper
	{
		/**
		 * An object exposing public serialize and deserialize methods. It is null for a short time
		 * while a generated serializer is being built recursively.
		 */
		public Object instance;
		public Method serializeMethod;
		public Method deserializeMethod;
	}
	
	private static class PropertySerializer
	{
		/**
		 * A field read and set through reflection on the message or nested object.
		 */
		public Field property;
		public TypeSerializerWrapper serializer;

		public PropertySerializer(Field property, TypeSerializerWrapper serializer)
		{
			this.property = property;
			this.serializer = serializer;
		}
	}
}
