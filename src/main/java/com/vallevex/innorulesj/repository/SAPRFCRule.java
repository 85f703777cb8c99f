package com.vallevex.innorulesj.repository;

/**
 * A rule that calls an SAP function; not supported here.
 */
public class SAPRFCRule {
}
