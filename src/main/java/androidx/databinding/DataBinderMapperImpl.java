package androidx.databinding;

/**
 * The mapper DataBindingUtil looks up (what the data binding compiler writes): the app's own mapper
 * and the base adapters library's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new br.com.renrabex.taxifonecliente.DataBinderMapperImpl());
    }
}
