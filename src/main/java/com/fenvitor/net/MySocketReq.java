/*
 * Declares a request type that has no fields or methods.
 */
package com.fenvitor.net;

public class MySocketReq {

}
