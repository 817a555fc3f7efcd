package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A reply whose body carries nothing the app reads: a non-null reply means the request succeeded,
 * null means it failed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DummyResponse {
}
