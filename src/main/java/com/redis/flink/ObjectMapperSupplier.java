/*
 * Lets a lambda that builds a shaded Jackson ObjectMapper be serialized with its owner.
 */
package com.redis.flink;

import java.io.Serializable;
import java.util.function.Supplier;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;

@FunctionalInterface
public interface ObjectMapperSupplier extends Supplier<ObjectMapper>, Serializable {}
