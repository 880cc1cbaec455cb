package com.melterex.data.secure;

// Custom exception for controlled termination
public class StopProcessingException extends RuntimeException {
}
