// Web interface scripts
