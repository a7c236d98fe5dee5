package com.belteZa.widget;

/**
 * Only used as a field type in WaitDialogActivity; nothing creates or calls it.
 */
public class CustomToast {
}
