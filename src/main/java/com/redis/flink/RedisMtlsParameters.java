/*
 * Client certificate and key paths with a key store password, which toString omits.
 */
package com.redis.flink;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@Data
public class RedisMtlsParameters implements Serializable {
	private String clientCertPath;
	private String clientKeyPath;
	@ToString.Exclude
	private String keyStorePassword;
}
