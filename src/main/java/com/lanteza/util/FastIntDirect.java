package com.lanteza.util;

/*
 * Table of int fields held in memory (setData).
 */
public class FastIntDirect extends FastIntBuffer
{
}
