/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.ibm.wait.auth.webcontent;

public class PrivateWebContent {

}
