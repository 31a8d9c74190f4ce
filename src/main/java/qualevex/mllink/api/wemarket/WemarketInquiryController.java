/*
 * Proxies two product-question calls to an external marketplace API through OkHttp: a GET that
 * lists questions registered from a base date, and a POST that registers an answer. Each call
 * builds its own client with a 30-second connect timeout and its own ObjectMapper. It forwards the
 * caller's apiKey header unchanged and deserializes the response body into the matching result
 * DTO. The host is read once, when the class loads, from the wemarket.host system property, and a
 * built-in default applies when the property is not set.
 */
package qualevex.mllink.api.wemarket;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import qualevex.mllink.dto.wemarket.AnswerResult;
import qualevex.mllink.dto.wemarket.QnaResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 위메프 수신 API 연동 컨트롤러
 */

@Slf4j
@RestController
@Validated
@RequestMapping("/wemarket/api/v2/")
@RequiredArgsConstructor
public class WemarketInquiryController {

	// 위메프_도메인
	private static final String Host = System.getProperty("wemarket.host", "https://w-api.wemakeprice.com");

	/**
	 * basicDate 기준으로 등록된 상품문의를 다건 조회 - 위메프 상품문의 API 조회
	 */
	@GetMapping("getQnaAPI")
	public static QnaResult getQnaAPI(@RequestHeader(name = "apiKey", value = "apiKey") String apiKey, 
			@RequestParam(name = "basicDate", value = "basicDate") String basicDate)
			throws IOException, JsonParseException, JsonMappingException {

		// basicDate is appended verbatim without URL encoding, so the caller must pass a value
		// that is already safe in a query string.
		String path = "/qna/out/getQnaList";
		path += "?" + "basicDate=" + basicDate;
		
		ObjectMapper mapper = new ObjectMapper();

		// Only the connect timeout is set, so read and write timeouts keep the OkHttp defaults.
		OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS).build();
		Request request = new Request.Builder()
				.url(Host.concat(path))
				.method("GET", null)
				.addHeader("apiKey", apiKey)
				.build();

		// execute blocks until the reply arrives, and the body is parsed whatever the HTTP status,
		// so any reply must map onto QnaResult or readValue throws.
		Response response = client.newCall(request).execute();
		QnaResult qnaResult = mapper.readValue(response.body().string(), QnaResult.class);

		return qnaResult;
	}

	/**
	 * 위메프 API - 상품 문의에 답글 등록
	 */
	@PostMapping("sendAnswer")
	public AnswerResult sendAnswer(@RequestHeader(name = "apiKey", value = "apiKey") String apiKey,
			@org.springframework.web.bind.annotation.RequestBody String json)
			throws IOException, JsonParseException, JsonMappingException {

		// Replaced by the parsed reply on success, and because the catch rethrows, this empty
		// default is never returned after a failure.
		AnswerResult answerResult = new AnswerResult();

		try {
			String path = "/qna/in/setQnaReply";
			MediaType mediaType = MediaType.parse("application/json");
			// The caller's JSON is forwarded unchanged as the request payload.
			RequestBody body = RequestBody.create(mediaType, json);
			ObjectMapper mapper = new ObjectMapper();

			OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS).build();
			Request request = new Request.Builder()
					.url(Host.concat(path))
					.method("POST", body)
					.addHeader("apiKey", apiKey)
					.addHeader("application", "json;charset=UTF-8")
					.addHeader("Accept", "application/json")
					.addHeader("Content-Type", "application/json")
					.build();

			Response response = client.newCall(request).execute();
			// As in getQnaAPI, the body is read without checking the status, so an error reply
			// must still fit AnswerResult.
			answerResult = mapper.readValue(response.body().string(), AnswerResult.class);
			System.out.println(answerResult);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			// The exception is rethrown after printing, so the caller gets the original exception
			// unchanged.
			throw e;
		}

		return answerResult;
	}


}
