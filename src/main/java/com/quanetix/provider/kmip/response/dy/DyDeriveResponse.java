/*
 * Response item carrying a derived key's material as bytes: convert passes the buffer through the
 * converter under the KeyMaterialBuf tag and keeps the result, and log reports its length.
 */
package com.quanetix.provider.kmip.response.dy;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;
import com.quanetix.provider.kmip.response.ResponseItem;

public class DyDeriveResponse extends ResponseItem {

    // KeyMaterialBuf
    public byte[] data;

    // -------------------------------------------------------------------------
    public DyDeriveResponse() {
        super(-2147483639);
        // Stays null until convert assigns the converter's result.
        data = null;
    }

    // -------------------------------------------------------------------------
    @Override
    public void convert(KMIPConverter converter) throws KMIPConvertException {
        // Assigning the return value back lets the converter replace the field, not just read it.
        this.data = converter.convert(KMIP.Tag.KeyMaterialBuf, this.data);
    }

	@Override
	public void log() {
		// Only the length of data is logged, never its bytes.
		Log.print("DyDeriveResponse").
			logLen("dataLen", data).
			end();
	}
}
