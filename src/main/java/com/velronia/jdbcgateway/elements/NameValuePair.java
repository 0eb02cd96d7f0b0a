package com.velronia.jdbcgateway.elements;

import java.nio.charset.StandardCharsets;

public class NameValuePair implements Element {
    public String name;
    public String value;
    
    /**
     * Create a new NameValuePair object from a byte array
     * @param data byte array representation of the object
     */
    public NameValuePair(byte[] data) {
        String[] parts = new String(data, StandardCharsets.UTF_8).split(":", 2);
        if(parts.length != 2) {
            throw new IllegalArgumentException("Invalid data");
        }
        this.name = parts[0];
        this.value = parts[1];
    }

    /**
     * Create a new NameValuePair object from a name and value
     * @param name name
     * @param value value
     */
    public NameValuePair(String name, String value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("Name and value cannot be null");
        }
        if (name.indexOf(':') != -1) {
            throw new IllegalArgumentException("Name cannot contain ':'");
        }
        this.name = name;
        this.value = value;
    }

    /**
     * Return byte array representation of the object
     */
    @Override
    public byte[] toBytes() {
        String data = name + ":" + value;
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
