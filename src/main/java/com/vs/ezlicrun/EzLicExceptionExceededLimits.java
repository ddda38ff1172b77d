package com.vs.ezlicrun;

/** A usage limit, quota or licence-unit balance is exhausted (codes 4 and 6). */
public class EzLicExceptionExceededLimits extends EzLicExceptionBase
{
}
