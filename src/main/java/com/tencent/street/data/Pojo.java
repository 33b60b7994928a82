package com.tencent.street.data;

/**
 * Base of the street data objects that JsonMapper fills from the street service's JSON.
 */
public abstract class Pojo {
}
