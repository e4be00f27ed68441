/*
 * Unchecked, so callers of getCommand need not catch it.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded;

class InvalidDSECommandException extends RuntimeException {

    InvalidDSECommandException(String message) {
        super(message);
    }
}
