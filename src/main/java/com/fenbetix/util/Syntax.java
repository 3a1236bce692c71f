package com.fenbetix.util;

/**
 * The SYNTAX of a MIB object: its type name and the constraint that follows it, either an
 * enumeration such as "{ up(1), down(2) }" or a range or size in parentheses.
 */
public class Syntax
{
    public String type;

    public String constraint;

    public Syntax(String type, String constraint)
    {
        this.type = type;
        this.constraint = constraint;
    }


    /**
     * Maps a value to its label in an enumeration constraint, "2" to "down" above; null when the
     * constraint is no enumeration or does not list the value.
     */
    public String get(String value)
    {
        if (constraint == null || !constraint.startsWith("{"))
        {
            return null;
        }

        // Drops the '{' and everything from the last '}' onward; without a '}' the rest is kept.
        String body = constraint.substring(1);
        int end = body.lastIndexOf('}');

        if (end >= 0)
        {
            body = body.substring(0, end);
        }

        String[] items = StringSplitter.parse(body, ',', true);
        // Surrounding spaces are ignored on both sides, so " 2 " matches "down( 2 )".
        value = value.trim();

        for (int i = 0; i < items.length; i++)
        {
            int open = items[i].indexOf('(');
            int close = items[i].indexOf(')', open + 1);

            // open > 0 requires a label before '('. Items without parentheses or without a label
            // never match.
            if (open > 0 && close > open && items[i].substring(open + 1, close).trim().equals(value))
            {
                return items[i].substring(0, open).trim();
            }
        }
        return null;
    }
}
