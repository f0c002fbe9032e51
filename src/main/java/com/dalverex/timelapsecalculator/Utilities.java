/*
 * Displays a brief on-screen Toast message through the given Android context.
 */
package com.dalverex.timelapsecalculator;

import android.content.Context;
import android.widget.Toast;

public class Utilities {

	public void print(String str, Context activity) {
		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
	}

}
