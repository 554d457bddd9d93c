/*
 * Plain holder pairing a min and a max int, with no ordering check.
 */
package com.fenrotia.webserver;

final class IntRange
{
    int min;
    int max;
}
