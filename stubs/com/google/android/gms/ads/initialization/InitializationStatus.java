// Stand-in for the Mobile Ads SDK's InitializationStatus: it carries nothing here.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
