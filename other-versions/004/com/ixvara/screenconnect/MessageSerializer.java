/*
 * Turns message objects into a compact binary form and back by reflection: each message is written
 * as the one-byte ID from its Message annotation, followed by its public fields, each handled by a
 * serializer chosen for the field's type. The first call to serialize or deserialize builds two
 * lookup tables, one by ID and one by class, from the public serializers in TypeSerializers and
 * the annotated classes in Messages. Field types without a ready serializer get one built on
 * demand: arrays, enums and EnumSets have their own, and anything else gets a composite that
 * recurses into that type's public fields. All serializers are reached through public methods
 * named serialize and deserialize, found by name and invoked reflectively.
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
import java.util.EnumSet;
import java.util.HashMap;

public final class MessageSerializer
{
	//-------------------------------------------------------------------------------------------------------------------------------
	// Fields
	//-------------------------------------------------------------------------------------------------------------------------------

	private HashMap<Byte, MessageSerializationInfo> idMap;
	/**
	 * Both maps stay null until initialize runs and are then assigned together; serialize tests
	 * typeMap and deserialize tests idMap to decide whether to build them.
	 */
	private HashMap<Class<?>, MessageSerializationInfo> typeMap;

	//-------------------------------------------------------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------------------------------------------------------

	private void initialize()
	{
		// Keys pair a value type with an optional type argument; built-in serializers are stored
		// with a null argument, so they only match fields that carry no GenericMessageProperty
		// annotation.
		HashMap<Tuple.TuplePair<Type, Type>, TypeSerializerWrapper> typeSerializerWrapperMap = new HashMap<Tuple.TuplePair<Type, Type>, TypeSerializerWrapper>();

		for (Class<?> type : TypeSerializers.class.getClasses())
		{
			// The if has no braces, so it governs the whole loop below: abstract or non-public
			// nested classes are skipped.
			if (!Modifier.isAbstract(type.getModifiers()) && Modifier.isPublic(type.getModifiers()))

			for (Type interfaceType : type.getGenericInterfaces())
			{
				if (interfaceType instanceof ParameterizedType)
				{
					ParameterizedType parameterizedInterfaceType = (ParameterizedType)interfaceType;

					if (TypeSerializer.class.equals(parameterizedInterfaceType.getRawType()))
					{
						try
						{
							TypeSerializerWrapper typeSerializerWrapper = new TypeSerializerWrapper();
							typeSerializerWrapper.instance = type.newInstance();
							initializeTypeSerializerWrapper(typeSerializerWrapper);

							// The first type argument of TypeSerializer<T> names the value type; a
							// class implementing TypeSerializer<String>, for example, is filed
							// under the key (String, null).
							Type dataType = parameterizedInterfaceType.getActualTypeArguments()[0];

							typeSerializerWrapperMap.put(new Tuple.TuplePair<Type, Type>(dataType, null), typeSerializerWrapper);
						}
						catch (InstantiationException ex)
						{
							throw new SerializationReflectException(ex);
						}
						catch (IllegalAccessException ex)
						{
							throw new SerializationReflectException(ex);
						}
					}
				}
			}
		}

		HashMap<Byte, MessageSerializationInfo> idMap = new HashMap<Byte, MessageSerializationInfo>();
		HashMap<Class<?>, MessageSerializationInfo> typeMap = new HashMap<Class<?>, MessageSerializationInfo>();

		for (Class<?> type : Messages.class.getClasses())
		{
			Message messageAnnotation = type.getAnnotation(Message.class);

			if (messageAnnotation == null)
				continue;

			// Abstract classes are skipped because deserialize must create instances with
			// newInstance.
			if (Modifier.isAbstract(type.getModifiers()))
				continue;

			MessageSerializationInfo messageSerializationInfo = new MessageSerializationInfo();
			messageSerializationInfo.messageID = messageAnnotation.messageID();
			messageSerializationInfo.type = type;
			// Field serializers are resolved once here, and the shared typeSerializerWrapperMap
			// means a type used in several messages gets a single wrapper.
			messageSerializationInfo.propertySerializers = getPropertySerializers(messageSerializationInfo.type, typeSerializerWrapperMap);

			// If two message classes share an ID, the later put replaces the earlier in idMap
			// while both stay in typeMap.
			idMap.put(messageSerializationInfo.messageID, messageSerializationInfo);
			typeMap.put(messageSerializationInfo.type, messageSerializationInfo);
		}

		// The fields are assigned only after both maps are complete.
		this.idMap = idMap;
		this.typeMap = typeMap;
	}

	public void serialize(DataOutput writer, Object message) throws IOException
	{
		Extensions.assertArgumentNonNull(writer);
		Extensions.assertArgumentNonNull(message);

		if (typeMap == null)
			initialize();

		Class<?> messageType = message.getClass();
		// Lookup is by the exact runtime class, so an instance of an unregistered subclass is not
		// matched by its parent's entry.
		MessageSerializationInfo messageSerializationInfo = Extensions.demand(typeMap, messageType);

		// The ID byte comes before the fields because deserialize reads it first to pick the
		// class.
		writer.writeByte(messageSerializationInfo.messageID);
		serializeProperties(writer, messageSerializationInfo.propertySerializers, message);
	}

	public Object deserialize(DataInput reader, Class<?> requireBaseClass) throws IOException
	{
		Extensions.assertArgumentNonNull(reader);

		byte messageID = reader.readByte();

		if (idMap == null)
			initialize();

		MessageSerializationInfo messageSerializationInfo = Extensions.demand(idMap, messageID);

		// requireBaseClass is optional; with null, any registered message is accepted.
		if (requireBaseClass != null && !requireBaseClass.isAssignableFrom(messageSerializationInfo.type))
			throw new IllegalStateException("Message must be type " + requireBaseClass + " but was " + messageSerializationInfo.type);

		try
		{
			// This needs an accessible no-argument constructor; otherwise the reflection error is
			// wrapped in SerializationReflectException.
			Object obj = messageSerializationInfo.type.newInstance();
			deserializeProperties(reader, messageSerializationInfo.propertySerializers, obj);

			return obj;
		}
		catch (InstantiationException ex)
		{
			throw new SerializationReflectException(ex);
		}
		catch (IllegalAccessException ex)
		{
			throw new SerializationReflectException(ex);
		}
	}

	private static void serializeProperties(DataOutput writer, ArrayList<PropertySerializer> propertySerializers, Object obj) throws IOException
	{
		try
		{
			for (PropertySerializer propertySerializer : propertySerializers)
			{
				// A null obj still writes every field, passing null to each serializer, so the
				// layout stays the same: a null enum writes 0, a null array writes count 0 and a
				// null EnumSet writes an empty mask.
				Object propertyValue = (obj == null) ? null : propertySerializer.property.get(obj);
				invoke(propertySerializer.serializer.instance, propertySerializer.serializer.serializeMethod, writer, propertyValue);
			}
		}
		catch (IllegalAccessException ex)
		{
			throw new SerializationReflectException(ex);
		}
	}

	private static void deserializeProperties(DataInput reader, ArrayList<PropertySerializer> propertySerializers, Object obj) throws IOException
	{
		try
		{
			for (PropertySerializer propertySerializer : propertySerializers)
			{
				// Fields are read in the same list order they were written, so the list order is
				// the wire order.
				Object propertyValue = invoke(propertySerializer.serializer.instance, propertySerializer.serializer.deserializeMethod, reader);
				propertySerializer.property.set(obj, propertyValue);
			}
		}
		catch (IllegalAccessException ex)
		{
			throw new SerializationReflectException(ex);
		}
	}

	private static ArrayList<PropertySerializer> getPropertySerializers(Class<?> type, HashMap<Tuple.TuplePair<Type, Type>, TypeSerializerWrapper> typeSerializerWrapperMap)
	{
		ArrayList<PropertySerializer> propertySerializers = new ArrayList<PropertySerializer>();

		// serialize and deserialize both walk the list built here, so the order this helper
		// returns defines the wire layout.
		for (Field propertyInfo : Extensions.getOrderedPublicFields(type))
		{
            GenericMessageProperty genericPropertyAnnotation = propertyInfo.getAnnotation(GenericMessageProperty.class);
			// The annotation's typeArgument supplies the type that erasure hides, such as the enum
			// class of an EnumSet field.
			TypeSerializerWrapper typeSerializerWrapper = getTypeSerializerWrapper(propertyInfo.getType(), (genericPropertyAnnotation == null) ? null : genericPropertyAnnotation.typeArgument(), typeSerializerWrapperMap);
			propertySerializers.add(new PropertySerializer(propertyInfo, typeSerializerWrapper));
		}

		return propertySerializers;
	}

	private static TypeSerializerWrapper getTypeSerializerWrapper(Class<?> propertyType, Class<?> propertyTypeArgument, HashMap<Tuple.TuplePair<Type, Type>, TypeSerializerWrapper> typeSerializerWrapperMap)
	{
		Tuple.TuplePair<Type, Type> key = new Tuple.TuplePair<Type, Type>(propertyType, propertyTypeArgument);
		TypeSerializerWrapper typeSerializerWrapper = typeSerializerWrapperMap.get(key);

		if (typeSerializerWrapper == null)
		{
			typeSerializerWrapper = new TypeSerializerWrapper();
			// The wrapper is stored before its instance is set. A type that refers to itself,
			// directly or through an array, then finds this same wrapper in the recursive calls
			// below instead of recursing again, and the instance is filled in before the method
			// returns.
			typeSerializerWrapperMap.put(key, typeSerializerWrapper);

			if (propertyType.isArray())
			{
				Class<?> elementType = propertyType.getComponentType();
				// Array elements are always looked up with no type argument.
				TypeSerializerWrapper innerSerializer = getTypeSerializerWrapper(elementType, null, typeSerializerWrapperMap);
				typeSerializerWrapper.instance = new ArraySerializer(elementType, innerSerializer);
			}
			else if (propertyType.isEnum()) {
				typeSerializerWrapper.instance = new EnumSerializer(propertyType);
			}
			else if (EnumSet.class.isAssignableFrom(propertyType)) {
				// propertyTypeArgument is the enum class taken from GenericMessageProperty.
				typeSerializerWrapper.instance = new EnumSetSerializer(propertyTypeArgument);
			}
			else
			{
				ArrayList<PropertySerializer> propertySerializers = getPropertySerializers(propertyType, typeSerializerWrapperMap);
				typeSerializerWrapper.instance = new ComplexSerializer(propertyType, propertySerializers);
			}

			// This must run after instance is set, because the methods are looked up on the
			// instance's class.
			initializeTypeSerializerWrapper(typeSerializerWrapper);
		}

		return typeSerializerWrapper;
	}

	private static void initializeTypeSerializerWrapper(TypeSerializerWrapper typeSerializerWrapper)
	{
		try
		{
			Class<?> typeSerializerType = typeSerializerWrapper.instance.getClass();
			typeSerializerWrapper.serializeMethod = Extensions.demandPublicMethod(typeSerializerType, "serialize");
			typeSerializerWrapper.deserializeMethod = Extensions.demandPublicMethod(typeSerializerType, "deserialize");
		}
		catch (NoSuchMethodException ex)
		{
			throw new SerializationReflectException(ex);
		}
	}

	private static Object invoke(Object obj, Method method, Object... args) throws IOException
	{
		try
		{
			return Extensions.invoke(obj, method, args);
		}
		catch (Throwable ex)
		{
			// An IOException from a serializer passes through unchanged so callers see stream
			// errors as such; any other throwable is wrapped.
			if (ex instanceof IOException)
				throw (IOException)ex;

			throw new SerializationReflectException(ex);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------
	// Static Types
	//-------------------------------------------------------------------------------------------------------------------------------

	private static class MessageSerializationInfo
	{
		public byte messageID;

		public Class<?> type;

		public ArrayList<PropertySerializer> propertySerializers;
	}

	private static class TypeSerializerWrapper
	{
		/**
		 * instance is the serializer object; the two methods are its public serialize and
		 * deserialize, called on it reflectively.
		 */
		public Object instance;
		public Method serializeMethod;
		public Method deserializeMethod;
	}

	private static class PropertySerializer
	{
		public Field property;
		/**
		 * Several properties may share one wrapper, since wrappers are cached per type key.
		 */
		public TypeSerializerWrapper serializer;

		public PropertySerializer(Field property, TypeSerializerWrapper serializer)
		{
			this.property = property;
			this.serializer = serializer;
		}
	}

	private static class ArraySerializer implements TypeSerializer<Object>
	{
		public Class<?> elementType;

		private TypeSerializerWrapper innerSerializer;

		public ArraySerializer(Class<?> elementType, TypeSerializerWrapper innerSerializer)
		{
			this.elementType = Extensions.assertArgumentNonNull(elementType);
			this.innerSerializer = Extensions.assertArgumentNonNull(innerSerializer);
		}

		public void serialize(DataOutput writer, Object value) throws IOException
		{
			// The count is written in 7-bit encoding, then each element goes through the element
			// serializer; a 3-element array writes count 3 and then three elements.
			Object[] array = (Object[])value;
			int count = (array == null) ? 0 : array.length;

			Extensions.write7BitEncodedInt(writer, count);

			for (int i = 0; i < count; i++)
			{
				invoke(innerSerializer.instance, innerSerializer.serializeMethod, writer, array[i]);
			}
		}

		public Object deserialize(DataInput reader) throws IOException
		{
			int count = Extensions.read7BitEncodedInt(reader);

			// A negative decoded count is rejected before any element is read.
			if (count < 0)
				throw new IOException("Invalid array length: " + count);

			// Values are collected first and then copied into an array of elementType, so the
			// result has the field's component type rather than Object[].
			ArrayList<Object> elementValues = new ArrayList<Object>();

			for (int i = 0; i < count; i++)
			{
				elementValues.add(invoke(innerSerializer.instance, innerSerializer.deserializeMethod, reader));
			}

			Object array = Array.newInstance(elementType, elementValues.size());

			for (int i = 0; i < elementValues.size(); i++)
			{
				Array.set(array, i, elementValues.get(i));
			}

			return array;
		}
	}

	private static class ComplexSerializer implements TypeSerializer<java.lang.Object>
	{
		private Class<?> type;

		private ArrayList<PropertySerializer> propertySerializers;

		public ComplexSerializer(Class<?> type, ArrayList<PropertySerializer> propertySerializers)
		{
			this.type = Extensions.assertArgumentNonNull(type);
			this.propertySerializers = Extensions.assertArgumentNonNull(propertySerializers);
		}

		public void serialize(DataOutput writer, java.lang.Object obj) throws IOException
		{
			serializeProperties(writer, propertySerializers, obj);
		}

		public java.lang.Object deserialize(DataInput reader) throws IOException
		{
			try
			{
				// A nested object is always recreated, so a null written through
				// serializeProperties reads back as a new instance filled from the default values
				// written for it.
				java.lang.Object obj = type.newInstance();
				deserializeProperties(reader, propertySerializers, obj);

				return obj;
			}
			catch (InstantiationException ex)
			{
				throw new SerializationReflectException(ex);
			}
			catch (IllegalAccessException ex)
			{
				throw new SerializationReflectException(ex);
			}
		}
	}

	private static abstract class EnumIntConverter
	{
		private Enum<?>[] valueArray;

		public EnumIntConverter(Class<?> enumType)
		{
			// getEnumConstants returns the constants in declaration order, so an index into this
			// array equals the ordinal.
			valueArray = (Enum[])enumType.getEnumConstants();
		}

		protected Enum<?> getEnumConstant(int ordinal)
		{
			// An ordinal outside the array throws ArrayIndexOutOfBoundsException.
			return valueArray[ordinal];
		}
	}

	private static class EnumSerializer extends EnumIntConverter implements TypeSerializer<Enum<?>>
	{
		public EnumSerializer(Class<?> enumType)
		{
			super(enumType);
		}

		public void serialize(DataOutput writer, Enum<?> obj) throws IOException
		{
			// A null enum is written as 0 and so reads back as the first constant.
			Extensions.write7BitEncodedInt(writer, obj == null ? 0 : obj.ordinal());
		}

		public Enum<?> deserialize(DataInput reader) throws IOException
		{
			return getEnumConstant(Extensions.read7BitEncodedInt(reader));
		}
	}

	private static class EnumSetSerializer extends EnumIntConverter implements TypeSerializer<EnumSet<?>>
	{
		/**
		 * The raw class is kept because EnumSet.noneOf needs the enum class to build an empty set.
		 */
		private Class enumType;

		public EnumSetSerializer(Class<?> enumType)
		{
			super(enumType);

			this.enumType = enumType;
		}

		public void serialize(DataOutput writer, EnumSet<?> obj) throws IOException
		{
			long bitmask = 0;

			if (obj != null)
			{
				for (Enum<?> enumConstant : obj)
				{
					// Each constant sets the bit at its ordinal; ordinals 0 and 2 give a mask of
					// 5.
					bitmask = bitmask | ((long)1 << enumConstant.ordinal());
				}
			}

			Extensions.write7BitEncodedLong(writer, bitmask);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public EnumSet<?> deserialize(DataInput reader) throws IOException
		{
			EnumSet enumSet = EnumSet.noneOf(enumType);
			int i = 0;
			long bitmask = Extensions.read7BitEncodedLong(reader);

			// The loop tests the low bit, then shifts the mask right unsigned so the top bit is
			// not copied down; a mask of 5 adds ordinals 0 and 2 and stops once i reaches 3.
			while (bitmask != 0)
			{
				if ((bitmask & 1) != 0)
				{
					enumSet.add(getEnumConstant(i));
				}

				bitmask = bitmask >>> 1;
				i = i + 1;
			}

			return enumSet;
		}
	}
}
