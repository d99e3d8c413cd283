package example;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Example application: with "lock &lt;key&gt; &lt;millis&gt;" or "limit &lt;key&gt;" it calls the
 * annotated method once and prints the result or the refusal.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args).close();
	}

	@Bean
	public CommandLineRunner runner(ExampleService service) {
		return args -> {
			if (args.length == 0) return;
			try {
				System.out.println("lock".equals(args[0]) ? service.lock(args[1], Long.parseLong(args[2])) : service.limit(args[1]));
			}
			catch (RuntimeException e) {
				System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		};
	}
}
