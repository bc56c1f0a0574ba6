package com.evviren.nyarchives.textParser.stylers

/*
    Description: A Styler is responsible for
    turning a node of the parsed markdown into
    the styles (spans) that are applied to its text.

    Notes:
            Extending Nodes can have their own set of Stylers that wrap the last
            styler. The prefix is what to prepend to that wrapped styler,
            the ending is what to append to that wrapped styler

    Result:
        List<Any>:
        A list of all styles for a string.
        Note that a Styler wraps the Node of the string that its applied on.
        The base Styler is wrapped by an Extender Styler as each node extends another node.
        The list is the result of the collapse of this styling.

    Implementation Rules:
        Just creates a list of styles that are generated
        by this node.
 */
interface Styler {
    /**
     * Of these stylers, only paragraph and soft line break give an ending; none gives a prefix.
     */
    val prefixString: CharSequence?
    val ending: CharSequence?
    fun calculate(): List<Any>
}
