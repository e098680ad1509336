/*
 * Reports progress as an integer id, or failure as an integer error code.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnTaskUpdateListener {
    void OnUpdate(int id);

    void OnError(int errorcode);
}
