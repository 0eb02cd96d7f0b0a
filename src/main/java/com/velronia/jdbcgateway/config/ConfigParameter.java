package com.velronia.jdbcgateway.config;

/**
 * One named value of a parameters node; an encrypted one is written as a password node
 */
public class ConfigParameter {

    private String name;
    private String value;
    private boolean encrypted;

    public ConfigParameter(String name, String value, boolean encrypted) {
        this.name = name;
        this.value = value;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
