package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.calvabex.mflib_common.R;

public class NetworkHelper {

  /**
   * True when the active network is connected; when it is not and showToast is set, tells the user
   * with the err_no_connection toast.
   */
  public static boolean isNetworkConnected(Context context, boolean showToast) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    boolean isConnected = networkInfo != null && networkInfo.isConnected();
    if (!isConnected && showToast) {
      Toast.makeText(context, R.string.err_no_connection, Toast.LENGTH_SHORT).show();
    }
    return isConnected;
  }
}
