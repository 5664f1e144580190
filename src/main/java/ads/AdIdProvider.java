package ads;

public interface AdIdProvider {

    public String getId();
}
