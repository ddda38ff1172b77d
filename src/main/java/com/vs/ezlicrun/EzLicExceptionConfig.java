package com.vs.ezlicrun;

/** Configuration error, such as a missing or corrupt configuration (code 11). */
public class EzLicExceptionConfig extends EzLicExceptionBase
{
}
