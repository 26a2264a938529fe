/*
 * Mutable holder for version details; every field is a String starting empty.
 */
package com.valnorel.mobile.beans

class VersionInfo {
    var minVersion = ""
    var newVersion = ""
    var datasource = ""
    var Md5 = ""
    var feature = ""
}
