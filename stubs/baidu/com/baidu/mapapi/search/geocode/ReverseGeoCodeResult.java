package com.baidu.mapapi.search.geocode;

/** Stand-in for the Baidu map SDK's ReverseGeoCodeResult (type only: the app asks for none). */
public class ReverseGeoCodeResult {
}
