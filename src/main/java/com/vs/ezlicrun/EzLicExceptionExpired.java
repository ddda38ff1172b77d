package com.vs.ezlicrun;

/** The key, or the vendor licence, has expired (code 5). */
public class EzLicExceptionExpired extends EzLicExceptionBase
{
}
