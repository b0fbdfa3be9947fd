package com.fendeno.emilocker.coreui;

import android.content.Context;
import android.widget.Toast;

public abstract class BrandUi {
    public static void toast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }
}
