// Stand-in for the Baidu map SDK (not served here): the answer of a forward geocode; this stand-in never gives one.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
