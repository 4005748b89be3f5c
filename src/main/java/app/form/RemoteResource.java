package app.form;

/**
 * A Resource with a tag name and its Attributes, both public.
 */
public final class RemoteResource extends Resource {
    public String tagName;
    public Attributes attributes;
}
