package androidx.databinding;

/**
 * The app's binding component (what the data binding compiler writes): the app has no binding
 * adapters of its own that need instances.
 */
public interface DataBindingComponent {
}
