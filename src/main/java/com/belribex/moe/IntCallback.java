/*
 * Single-method callback that receives one int result.
 */
package com.belribex.moe;

public interface IntCallback {
    void onResult(int i);
}
