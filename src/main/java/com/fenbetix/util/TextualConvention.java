package com.fenbetix.util;

/**
 * A type defined by a MIB module, with "::=" or as a TEXTUAL-CONVENTION.
 */
class TextualConvention
{
    /**
     * Plain fields, set and read directly within this package.
     */
    String _name;
    String _type;
    String _description;
    Syntax _syntax;
}
