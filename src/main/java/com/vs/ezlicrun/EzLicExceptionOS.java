package com.vs.ezlicrun;

/** Operating system or input / output error (codes 8 and 9). */
public class EzLicExceptionOS extends EzLicExceptionBase
{
}
