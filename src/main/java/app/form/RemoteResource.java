package app.form;

/**
 * A Resource with a target url and an Attributes payload, both public.
 */
public final class RemoteResource extends Resource {
    public String url;
    public Attributes payload;
}
