/*
 * Declares an empty final class with no fields or methods.
 */
package com.fenrotia.webserver;

final class Placeholder {}
