package com.lanteza.util;

/*
 * Table of long fields held in memory (setData).
 */
public class FastLongDirect extends FastLongBuffer
{
}
