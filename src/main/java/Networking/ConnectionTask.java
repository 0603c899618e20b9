/*
 * Runs one HTTP request from a string array and returns a JSON string in the ResultTask shape:
 * json_str, error and response_code. Index 0 holds the URL, 1 the Authorization value, 2 the body,
 * 3 the method, and an optional index 4 the connect timeout in ms. The 401/403, 404 and 422
 * statuses, timeouts, FileNotFoundException and every other exception are each mapped to a
 * serialized result; any other status returns the raw body in json_str. Null fields are left out
 * of the output by both Gson and JSONObject.put.
 */
package Networking;

import Models.Service.ErrorMessage_;

import Utils.Utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class ConnectionTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String[] parameters) {

        URL url = null;
        HttpURLConnection urlConnection = null;
        int response_code = 0;
        StringBuilder stringBuilder = null;

        try
        {
            Log.d("Background task", "Starting");

            Log.d("Background task", "Url Called: " + parameters[0]);
            url = new URL(parameters[0]);

            Log.d("Background task", "Url Instanced");
            String token = parameters[1];

            urlConnection = (HttpURLConnection) url.openConnection();

            // Only an array of exactly five elements sets a custom connect timeout. A non-numeric
            // value there throws, and the generic catch handles it. Every other length uses 8000
            // ms.
            if (parameters.length == 5)
            {
                urlConnection.setConnectTimeout(Integer.parseInt(parameters[4]));
            }
            else
            {
                urlConnection.setConnectTimeout(8000);
            }

            // The token is sent verbatim, so the caller must include any scheme prefix such as
            // Bearer.
            urlConnection.addRequestProperty("Authorization", token);

            // Any array longer than two must carry the method at index 3. With two or fewer
            // elements, the method stays at the default GET.
            if (parameters.length > 2)
            {
                // Only POST and PUT set the JSON content type and enable output. Other methods
                // just set the method name.
                if(parameters[3].equals("POST") || parameters[3].equals("PUT"))
                {
                    urlConnection.addRequestProperty("Content-Type", "application/json");

                    Log.d("Background task", "Method " + parameters[3]);
                    urlConnection.setRequestMethod(parameters[3]);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                }
                else
                {
                    urlConnection.setRequestMethod(parameters[3]);
                }
            }
            else
            {
                Log.d("Background task", "Method GET");
            }

            // Only POST and PUT send the body; other methods go without it.
            if (urlConnection.getDoOutput())
            {
                byte[] byteArray = parameters[2].getBytes("UTF-8");
                OutputStream stream = urlConnection.getOutputStream();
                stream.write(byteArray);
                stream.close();
                Log.d("ParamJson", parameters[2]);
                Utilities.printLongString(parameters[2]);
            }

            // getResponseCode is retried once after an IOException. A second failure propagates to
            // the catches below.
            try
            {
                response_code = urlConnection.getResponseCode();
            }
            catch (IOException e)
            {
                response_code = urlConnection.getResponseCode();
            }

            // getInputStream throws for error statuses, so the error stream is used instead and
            // the statuses below can still read the server's body.
            InputStream in;
            try
            {
                in = urlConnection.getInputStream();
            }
            catch (Exception ex)
            {
                in = urlConnection.getErrorStream();
            }

            Log.d("ResponseCode", " >>> ResponseCode: " + response_code);

            //Se verifica el Response_code, para saber si el token ya ha expirado.
            //401 = Unauthorized. 403= Unauthorized.

            if(response_code == 401 || response_code == 403 )
            {
                Gson task_result_gson = new Gson();
                ResultTask task_result = new ResultTask();

                ResultError result_error = new ResultError(403,"Non authorized","Non authorized");
                Log.d("result-task-error","Error, code: "+response_code+" was received");

                task_result.json_str = null;
                task_result.error = result_error;
                task_result.response_code = response_code;

                String json_response = task_result_gson.toJson(task_result);

                return json_response;
            }

            // 404 counts as an empty result: json_str is "[]", there is no error, and the body is
            // not read.
            if (response_code == 404)
            {
                Gson task_result_gson = new Gson();
                ResultTask task_result = new ResultTask();

                task_result.json_str = "[]";
                task_result.error = null;
                task_result.response_code = response_code;

                String json_response = task_result_gson.toJson(task_result);

                return json_response;
            }

            // The 422 body is read byte by byte and parsed as ErrorMessage_. Its message fills
            // both text fields of the ResultError.
            if (response_code == 422)
            {
                BufferedInputStream bis = new BufferedInputStream(in);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                for (int nextByte = bis.read(); nextByte != -1; nextByte = bis.read()) {
                    buf.write(nextByte);
                }

                String json_error = buf.toString();

                Gson task_result_gson = new Gson();
                ErrorMessage_ error = task_result_gson.fromJson(json_error, ErrorMessage_.class);

                ResultTask task_result = new ResultTask();
                ResultError result_error = new ResultError(422,error.message,error.message);

                task_result.json_str = null;
                task_result.error = result_error;
                task_result.response_code = response_code;

                String json_response = task_result_gson.toJson(task_result);

                return json_response;
            }

            stringBuilder = new StringBuilder();
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);

            String line;
            while((line = br.readLine()) != null)
            {
                stringBuilder.append(line + "\n");
            }
            br.close();


            String json_string = stringBuilder.toString();
            Log.d("result", json_string);

            // Every status not handled above, such as 200 or 500, ends here with its raw body in
            // json_str. put with a null value removes the key, so "error" is absent from the
            // output.
            JSONObject object = new JSONObject();
            object.put("json_str",json_string);
            object.put("error",null);
            object.put("response_code", response_code);

            return object.toString();

        }
        catch (SocketTimeoutException exc)
        {

            Gson task_result_gson = new Gson();

            ResultError result_error = new ResultError(408,"Transaction Timeout,please, try again " ,"Transaction Timeout, please, try again");
            Log.d("result-task-error","Error: " + exc.getMessage() + " cause: " + exc.getCause());
            exc.printStackTrace();

            ResultTask task_result = new ResultTask();

            task_result.json_str = null;
            task_result.error = result_error;
            task_result.response_code = response_code;

            String json_response = task_result_gson.toJson(task_result);

            return json_response ;

        }
        catch (FileNotFoundException exc)
        {
            Gson task_result_gson = new Gson();
            Log.d("result-task-error", "Error: " +  exc.getMessage() + " cause: " +exc.getCause());
            exc.printStackTrace();

            ResultTask task_result = new ResultTask();

            task_result.json_str = "[]";
            task_result.error = null;
            task_result.response_code = response_code;

            String json_response = task_result_gson.toJson(task_result);

            return json_response;

        }

        catch (Exception exc)
        {
            Gson task_result_gson = new Gson();
            ResultError result_error = null;

            try
            {
                Gson gson = new Gson();
                // The exception message is tried as a ResultError JSON. A null message or
                // unparseable text, such as a refused connection's, falls back to an error that
                // names the exception.
                result_error = gson.fromJson(exc.getMessage(), ResultError.class);
            }
            catch (Exception e)
            {
            }
            if (result_error == null)
            {
                // response_code is 0 when the failure happened before any status was read.
                result_error = new ResultError(response_code, "Request failed", exc.toString());
            }

            Log.d("result-task-error", "Error: " + exc.getMessage() + " cause: " +exc.getCause());
            exc.printStackTrace();
            ResultTask result_task = new ResultTask();

            result_task.json_str = null;
            result_task.error = result_error;
            result_task.response_code = response_code;

            String json_response = task_result_gson.toJson(result_task);

            return json_response;

        }
        finally
        {
            // Runs after every return above, so the connection is disconnected on every path.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

    }
}
