/*
 * Reads the bundled asset test_messages and parses it with Jackson into a MessageList without any
 * network call, though it is typed as a BaseRequest for the Hipe interface.
 */
package im.hipe.request.test;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import im.hipe.model.MessageList;
import im.hipe.request.BaseRequest;
import im.hipe.request.Hipe;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class GetTestMessageListRequest extends BaseRequest<MessageList, Hipe> {

    private Context mContext;

    public GetTestMessageListRequest( @NotNull Context context ) {
        super( MessageList.class, Hipe.class );
        mContext = context;
    }

    @Override
    public MessageList loadDataFromNetwork() throws Exception {
        InputStream in = mContext.getAssets().open( "test_messages" );
        // A fresh ObjectMapper with default settings is used, so JSON properties that MessageList
        // does not map make readValue throw unless the model is annotated otherwise.
        ObjectMapper objectMapper = new ObjectMapper();
        MessageList result =  objectMapper.readValue( in, MessageList.class );
        IOUtils.closeQuietly(in);
        return result;
    }
}
