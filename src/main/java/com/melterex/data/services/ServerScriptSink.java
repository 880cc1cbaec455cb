/*
 * Declares an empty public class with no fields or methods.
 */
package com.melterex.data.services;

public class ServerScriptSink {
}
