/*
 * Plain public-field holder for an array of Test entries, which stays null until assigned.
 */
package com.privavik.codetogether.apis.structs;

public class TestsDiscovered
{
    public Test[] allExposedTests;
}
