package com.drarevan;

public final class R {
}
