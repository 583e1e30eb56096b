package com.velbevex.world;

import java.lang.reflect.Field;

/**
 * Pairs a reflected device field with its property type and an optional display name and unit. A
 * null or empty name or unit leaves that part out of the label.
 */
public class DeviceFieldPack {
    private Field mField;
    private int mPropertyType;
    private String mDisplayName = null;
    private String mUnit = null;
    /**
     * Returns the reflected device field.
     * @return the field of the device.
     */
    public Field getField() { return mField; }

    public int getPropertyType() {return mPropertyType;}

    /**
     * Returns field's display name.
     * @return display name of field.
     */
    public String getDisplayName() { return mDisplayName; }

    /**
     * Returns field unit
     * @return unit of field.
     */
    public String getUnit() { return mUnit; }

    public DeviceFieldPack(Field field, int propertyType, String displayName, String unit){
        mPropertyType = propertyType;
        mField = field;
        mDisplayName = displayName;
        mUnit = unit;
    }
    /**
     * With no display name and no unit, the label line is the bare field value.
     */
    public DeviceFieldPack(Field field, int propertyType)
    {
        this(field, propertyType, null, null);
    }

    public DeviceFieldPack(Field field, int propertyType, String displayName)
    {
        this(field, propertyType, displayName, null);
    }
}
