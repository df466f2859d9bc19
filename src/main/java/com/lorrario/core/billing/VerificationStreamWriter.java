/*
 * Writes a verification request body, including the caller-supplied device id.
 */
package com.lorrario.core.billing;

import java.io.DataOutputStream;
import java.io.IOException;

public interface VerificationStreamWriter {
    public void write(DataOutputStream dos, String deviceId) throws IOException;
}
