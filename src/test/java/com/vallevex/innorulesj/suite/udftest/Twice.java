package com.vallevex.innorulesj.suite.udftest;

import com.vallevex.innorulesj.suite.udf.UserDefinedFunction;

/**
 * A user-defined function found by the package scan of the tests.
 */
public class Twice implements UserDefinedFunction {
    public String getName() {
        return "twice";
    }
}
