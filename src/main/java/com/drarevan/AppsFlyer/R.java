package com.drarevan.AppsFlyer;

public final class R {

}
