package com.evrevel.maraisa.musicaseminternet2019;

/** Marks a class that listens to cache status changes; AudioCacheService implements it. */
public interface StatusListener {
}
