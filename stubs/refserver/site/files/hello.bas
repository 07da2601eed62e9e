Input "Your name"; n$
Print "Hello, "; n$
