package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads by name; the data binding compiler normally generates it.
 * The app's layouts are plain (no binding classes), so it merges no mapper and
 * DataBindingUtil.setContentView only sets the content view.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
    }
}
