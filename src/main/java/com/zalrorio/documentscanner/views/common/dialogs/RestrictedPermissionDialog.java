/*
 * Builds a one-button ConfirmDialog with a fixed English title and message and the cancel button
 * hidden; newInstance returns the base type.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

public class RestrictedPermissionDialog extends ConfirmDialog {

    public static ConfirmDialog newInstance() {
        Builder builder = new Builder().setTitle("Restricted Permission").setContent("You don't have permission to perform this action");
        builder.setHideCancel(true).setPosButtonTitle("OK");
        return builder.build();
    }

}
