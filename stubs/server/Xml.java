// Stands in for the dispatch server's XML writer: builds the <response> documents its methods reply with.

/** A flat list of elements, escaped, wrapped in the dispatch server's response envelope. */
final class Xml {
    private final StringBuilder elements = new StringBuilder();

    /** Adds one element; a null value gives an empty element. */
    Xml add(String name, Object value) {
        elements.append('<').append(name).append('>')
                .append(escape(value == null ? "" : value.toString()))
                .append("</").append(name).append('>');
        return this;
    }

    /** Adds markup as it is, inside an element of this name. */
    Xml raw(String name, String markup) {
        elements.append('<').append(name).append('>').append(markup).append("</").append(name).append('>');
        return this;
    }

    String elements() {
        return elements.toString();
    }

    String document() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + elements + "</response>";
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&apos;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
